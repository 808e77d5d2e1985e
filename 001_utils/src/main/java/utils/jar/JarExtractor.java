package utils.jar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import utils.log.Log;

/**
 * Reads a JAR from a file path or a URL. Each method opens the source again and reads it from the
 * start.
 */
public class JarExtractor
{

	private String destDirname = null;
	private String sourceFilename = null;
	private URL sourceURL = null;
	private String[] files = null;
	private Monitor monitor = null;
	/**
	 * Charset name used to decode an entry's extra field when it stands in for the entry name.
	 */
	static final String NAME_ENCODING = "UTF8"; //NOTRANS

	/**
	 * True where the extra field is a chain of standard blocks, each a 2-byte id and a 2-byte
	 * little-endian size followed by that many bytes, such as a timestamp or the JAR marker. Such
	 * a field holds no name.
	 */
	static boolean isStandardExtra(byte[] extra)
	{
		int pos = 0;
		while (pos + 4 <= extra.length)
			pos += 4 + ((extra[pos + 2] & 0xff) | (extra[pos + 3] & 0xff) << 8);
		return pos == extra.length;
	}

   	public JarExtractor(String destdir, String sourcefile, String[] files,
                        Monitor m)
	{
		this.destDirname = destdir;
		this.sourceFilename = sourcefile;
		this.files = files;
		this.monitor = m;
	}

   	public JarExtractor(String destdir, URL sourceURL, String[] files,
                        Monitor m)
	{	   
		this.destDirname = destdir;
		this.sourceURL = sourceURL;
		this.files = files;
		this.monitor = m;
	}


	/**
	 * Returns the first entry whose name matches exactly, or null. The stream is closed before
	 * returning, so only the entry's metadata can be used.
	 */
	public ZipEntry getEntry(String nameSearch)
      throws Exception
	{
		InputStream bufSourceStream = null;
		ZipInputStream source = null;
		ZipEntry entry = null;

      try
      {
			// Open the JAR file
			if (this.sourceFilename != null) {
				bufSourceStream = new BufferedInputStream(new FileInputStream(this.sourceFilename));
			}
			else {
				bufSourceStream = new BufferedInputStream(this.sourceURL.openStream());
			}
			source = new ZipInputStream(bufSourceStream);

			// Work through each entry in the JAR file
			while ( (entry = source.getNextEntry()) != null ) {

				if (entry.getName().equals(nameSearch)) {
					return entry;
				}
			}
		}
		finally
		{
			if ( source != null ) source.close();
			if ( bufSourceStream != null ) bufSourceStream.close();
		}

		return null;
	}

	/**
	 * Copies the stream until -1 into filename and creates parent directories first. Exceptions
	 * while creating or writing the file are thrown to the caller after the file is closed.
	 */
	public static void writeFile( InputStream is,
      									String filename)
		throws IOException
	{
		int count = 0;
		OutputStream outFile = null;
		byte[] buffer = new byte [512];

		try
		{
			// ZIP entry names use '/', so it is converted to the platform separator.
			File entryFile = new File(filename.replace('/', File.separatorChar));
			String absPath_ = entryFile.getAbsolutePath();
			// The parent directory is the absolute path minus the last name. For example,
			// "/tmp/a/b.txt" gives "/tmp/a/".
			String joinedDirectories_ = absPath_.substring(0, absPath_.lastIndexOf(entryFile.getName()));

         File directories_ = new File(joinedDirectories_);
         if(!directories_.exists())
            directories_.mkdirs();

			File finalFile_ = new File(directories_, entryFile.getName());
			// Open the file
			outFile = new FileOutputStream(finalFile_);

			// Unzip the entry and write to the new file!
			while ( (count = is.read(buffer)) != -1 )
			{
				outFile.write(buffer, 0, count);
			}
		}
		finally
		{
			if ( outFile != null ) outFile.close();
		}
	}

   public static void extractJar(String destdir, String sourcefile, String [] files)
   throws Exception
   {
   	JarExtractor extractor_ = new JarExtractor(destdir, sourcefile,
                                      files, null);
   	extractor_.unjarIt();
   }

   public static void extractJar(String destdir, URL sourceURL, String [] files)
   throws Exception
   {
   	JarExtractor extractor_ = new JarExtractor(destdir, sourceURL, files,
                                                null);
   	extractor_.unjarIt();
   }

  	private String stripPrefix (String filename, String prefix)
	   {
		   if (prefix == null)
		   {
   			return filename;
		   }
		   // The prefix is matched without regard to case and anywhere in the name. One leading
		   // separator is then dropped, so "Lib/x.jar" with prefix "lib" gives "x.jar".
		   final int index = filename.toLowerCase().indexOf(prefix.toLowerCase());
		   if (index != -1)
		   {
   			filename = filename.substring(index+prefix.length());
      		if (
   			(filename.charAt(0) == '\\')
   			||
   			(filename.charAt(0) == '/')
	   		)
		   	{
			   	filename = filename.substring(1);
      		}
      	}
      	return filename;
   }

	public Vector getNames()
	   	throws Exception
	{
		ZipInputStream source=null;
		if (
   	   (this.sourceFilename == null)
   		&&
   	   (this.sourceURL == null)
	   )
      {
			Log.warning("getNames: No source file/URL specified", //NOTRANS
                                 null);
			throw new Exception("getNames: No source file/URL specified");
		}
		InputStream bufSourceStream = null;
		ZipEntry entry = null;
		Vector names_ = new Vector();
	   try
	   {
		   // Open the JAR file
		   if (this.sourceFilename != null)
		   {
   			bufSourceStream = new BufferedInputStream(new FileInputStream(this.sourceFilename));
   		}
		   else
		   {
   			bufSourceStream = new BufferedInputStream(this.sourceURL.openStream());
   		}
		   source = new ZipInputStream(bufSourceStream);

    		while ((entry = source.getNextEntry()) != null)
    		{
    			String tmpName = entry.getName();
    			// An extra field that is not made of standard blocks replaces the entry name, decoded as UTF8.
    			if (entry.getExtra() != null && !isStandardExtra(entry.getExtra()))
    			{
    				tmpName = new String(entry.getExtra(), NAME_ENCODING);
    			}
			   	names_.addElement(tmpName);
			   	// Skips the entry's data without reading it.
			   	source.closeEntry();
		   }
	   }
   	finally
	   {
		  	if ( source != null )
		  	{
   			source.close();
   		}
		   if (bufSourceStream != null) {
			 bufSourceStream.close();
		   }
		}
		return names_;
	}

	/**
	 * Get the number of entries in a JAR file.  This is helpful for
	 * progress reporting.
	 *
	 */
	public int getNumEntries()
	   	throws Exception
	{
		ZipInputStream source=null;
		if (
	   	   (this.sourceFilename == null)
		   &&
		   (this.sourceURL == null)
	    )
		{
			Log.warning("getNumEntries: No source file/URL specified", //NOTRANS
                                 null);
			throw new Exception("getNumEntries: No source file/URL specified");
 		}

		InputStream bufSourceStream = null;
		ZipEntry entry = null;
		int entries = 0;
	   try
	   {
		   // Open the JAR file
		   if (this.sourceFilename != null)
		   {
    			bufSourceStream = new BufferedInputStream(new FileInputStream(this.sourceFilename));
    		}
		   else
		   {
    			bufSourceStream = new BufferedInputStream(this.sourceURL.openStream());
    		}
		   source = new ZipInputStream(bufSourceStream);

    		while ((entry = source.getNextEntry()) != null)
    		{
		   	source.closeEntry();
		   	entries++;
    		}
	   }
   	finally
	   {
	  		if ( source != null )
	  		{
   			source.close();
   		}
		   if (bufSourceStream != null)
		   {
   			bufSourceStream.close();
   		}
		}
		return entries;
	}

	/**
	 * Main method to start unjarring process.  Reports the progress of each
	 * uncompressed entry to the monitor, if one was given.
	 */
	public void unjarIt()
	  	throws Exception
	{
		if (
   		(this.sourceFilename == null)
   		&&
   		(this.sourceURL == null)
	   )
		{
		 Log.warning("unjarIt: No source file/URL specified", //NOTRANS
                              null);
		   throw new Exception("unjarIt: No source file/URL specified"); //NOTRANS
		}
		if (this.destDirname == null)
		{
		 Log.warning("jarIt: No destination dir specified, use"+ //NOTRANS
                           " . for current dir", null);
		   throw new Exception("No destination file specified"); //NOTRANS
		}
		int totEntries = 0;
		if (this.monitor != null) {
		  // Counting makes an extra full pass over the source, and only happens when a monitor is
		  // set.
		  totEntries = this.getNumEntries();
		}
		// Numbering starts at 1, and every entry is reported, including skipped ones and
		// directories.
		int currentEntry = 1;
		ZipInputStream source = null;
		InputStream bufSourceStream = null;
		try
		{
			// Open the JAR file
			if (this.sourceFilename != null)
			{
   			bufSourceStream = new BufferedInputStream(new FileInputStream(sourceFilename));
   		}
			else
			{
   			bufSourceStream = new BufferedInputStream(this.sourceURL.openStream());
   		}
			source = new ZipInputStream(bufSourceStream);

			// Work through each entry in the JAR file
			ZipEntry entry = null;
			while ((entry = source.getNextEntry()) != null)
			{
				String zipname = null;
				String tmpname = entry.getName();
				if (entry.getExtra() != null && !isStandardExtra(entry.getExtra()))
				{
   				tmpname = new String(entry.getExtra(), NAME_ENCODING);
   			}
				// If a set of files is specified, it looks if against zipname
				if ((this.files != null) && (this.files.length > 0))
				{
   				for (int i = 0; i < this.files.length; i++)
   				{
   					// Requested names are normalized to '/' and must match exactly, including
   					// case.
   					if (tmpname.equals(this.files[i].replace(File.separatorChar, '/')))
   					{
   						zipname = tmpname;
   						break;
   					}
   				}
   			}
				else
				{
   				zipname = tmpname;
   			}
				// Make sure we have a valid name for this entry
				if ((zipname != null) && (!zipname.endsWith("/")))
				{
   				String fileToUncompress = zipname.replace('/', File.separatorChar);

   				String tzipname = fileToUncompress;
   				// With an empty destDirname, the entry path is used as given, relative to the
   				// current directory.
   				if ((this.destDirname != null) && (this.destDirname.length() > 0))
   				{
   					tzipname = this.destDirname + File.separator + fileToUncompress;
   				}
   				// Entries resolving outside the destination directory are skipped
   				String destPath_ = new File(this.destDirname).getCanonicalPath();
   				// The trailing separator stops "/out" from also matching paths under "/out2".
   				if (!destPath_.endsWith(File.separator))
   				{
   					destPath_ = destPath_ + File.separator;
   				}
   				// Canonical paths resolve ".." and links before the containment check.
   				boolean insideDest_ = new File(tzipname).getCanonicalPath().startsWith(destPath_);
   				// Do not overwrite input jar file
   				if (insideDest_ && !tzipname.equals(this.sourceFilename))
   				{
   					// writeFile reads only the current entry's data from the shared ZIP stream,
   					// which stays open for the next entry.
   					writeFile(source, tzipname);
   				}
   			}
				if (this.monitor != null) {
				  this.monitor.uncompressedFile(currentEntry, totEntries);
				}
				currentEntry += 1;
			}
		}
		finally
		{
			if ( source != null )
			{
   			source.close();
   		}
			if ( bufSourceStream != null )
			{
   			bufSourceStream.close();
   		}
		}
	}
}
