package utils.jar;

/**
 * Mainly used by JarExtractor to report status during jar extraction.
 *
 */
public interface Monitor
{
  /**
   * Mainly used by JarExtractor to report status during jar extraction.
   * @param totalUncompressed - the number of files and/or directories that have been extracted from the
   * jar so far.
   * @param totalToUncompress - the total number of files and/or directories in the jar.
   */	
  public void uncompressedFile(int totalUncompressed, int totalToUncompress);
  
}
