// A stand-in for the installer host that loads package plug-ins; the host is not part of this project.
package install;

import java.io.File;

public class SystemTools
{
    /**
     * Removes the empty directories at and below dir, deepest first; a directory that still holds
     * a file stays.
     */
    public static void deleteEmptyDirectories(File dir)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                deleteEmptyDirectories(child);
            }
        }
        // File.delete removes only an empty directory.
        dir.delete();
    }
}
