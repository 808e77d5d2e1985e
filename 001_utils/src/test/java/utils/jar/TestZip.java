package utils.jar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a zip through java.util.zip. */
public class TestZip
{
	/** Entries are given as name, content pairs; a name ending in "/" is a directory entry. */
	public static File write(File zip, String... namesAndContents) throws IOException
	{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (int i = 0; i < namesAndContents.length; i += 2)
			{
				out.putNextEntry(new ZipEntry(namesAndContents[i]));
				out.write(namesAndContents[i + 1].getBytes("UTF8"));
				out.closeEntry();
			}
		}
		return zip;
	}
}
