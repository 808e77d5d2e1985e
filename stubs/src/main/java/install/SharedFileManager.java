// A stand-in for the installer host that loads package plug-ins; the host is not part of this project.
package install;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the files that packages extract, by path, so a file shared by packages is deleted only
 * when the last of them releases it.
 */
public class SharedFileManager
{
    private final Map<String, Integer> counts = new HashMap<>();

    public void increment(String path)
    {
        counts.merge(path, 1, Integer::sum);
    }

    /** Lowers the count, and deletes the file when none is left; a path without a count counts as one. */
    public void decrement(String path)
    {
        int left = counts.getOrDefault(path, 1) - 1;
        if (left > 0)
        {
            counts.put(path, left);
        }
        else
        {
            counts.remove(path);
            new File(path).delete();
        }
    }

    /** Forgets the path. */
    public void remove(String path)
    {
        counts.remove(path);
    }
}
