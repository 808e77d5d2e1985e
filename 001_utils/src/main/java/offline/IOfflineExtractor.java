/*
 * Command-line entry that unpacks a zip archive into a directory, optionally through a subclass
 * named by the third argument. main loads that class by reflection; if it extends this class it
 * calls setArgs, then extract, then customSetup in that order, otherwise a plain instance only
 * extracts. Errors are printed to standard output and the JVM is ended with status 0.
 */
package offline;

import utils.jar.JarExtractor;
import utils.log.Log;

/**
 * Offline extractor base class 
 */
public class IOfflineExtractor 
{
	/**
	 * constructor */
	public IOfflineExtractor()
	{}
	
	/**
		* set the args for the extractor 
		* @param a list of args
  */
	public void setArgs(String args[])
	{
	}
	
	/* main entry point */
	public static void main(String args[]) 
	{
		Log.logToStdStreams(true);
		String zipfile = null;
		String dest = null;
		String customCls = null;
		int argc = 0;

		// Arguments are positional: zip file, destination directory, extractor class name; missing
		// trailing ones stay null.
		if (args != null && argc < args.length)
		{
			zipfile = args[argc++];
			if (argc < args.length)
				dest = args[argc++];	
			if (argc < args.length)
				customCls = args[argc++];	
		}
		
		System.out.println("Custom extract class"+customCls);	
		try
		{
			// With no class name or an unloadable one, Class.forName throws, so nothing is
			// extracted and the catch blocks print the cause.
			Object custom = Class.forName(customCls).newInstance();
			if (custom instanceof IOfflineExtractor) 
			{
				IOfflineExtractor ex = (IOfflineExtractor) custom;
				ex.setArgs(args);
				ex.extract(zipfile, dest);
				ex.customSetup();
				
			}
			else
			{
				IOfflineExtractor defaultEx = new IOfflineExtractor();
				System.out.println(customCls + " is not an IOfflineExtractor using default");
				defaultEx.setArgs(args);
				defaultEx.extract(zipfile, dest);
			}
		}
		catch (Exception e)
		{
			System.out.println("Exception in IOfflineExtractor "+e);
			e.printStackTrace(System.out);
		}
		catch (Throwable t)
		{
			System.out.println("Throwable in IOfflineExtractor "+t);
			t.printStackTrace(System.out);
		}
		System.exit(0);
	}
	
	/**
   * extract the archive from a zip file
	 * 	  */
	public void extract(String zipfile, String dest) {
		System.out.println("extracting to directory = "+dest+" from file= "+zipfile);
		try 
		{
			// Failures are printed and not rethrown, so a subclass's customSetup still runs after
			// a failed extraction.
			JarExtractor.extractJar(dest, zipfile, null);
		}
		catch (Throwable th) 
		{
			System.out.println("got excecption "+th.getMessage());
		}
	}
	
	/**	 
		 * any additional setup
	 */
	public void customSetup()
	{
	}
}
