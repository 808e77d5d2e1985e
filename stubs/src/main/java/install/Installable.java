// A stand-in for the installer host that loads package plug-ins; the host is not part of this project.
package install;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import utils.jar.JarExtractor;

/**
 * The base of a package plug-in. The host creates the plug-in, hands in the fields below and runs
 * one of its actions.
 */
public abstract class Installable
{
    protected Reporter reporter;
    protected SharedFileManager sharedFileMgr;
    protected Properties startupProperties;

    public abstract void install();

    public abstract boolean verify();

    public abstract void uninstall();

    /**
     * Copies the package resource file from the plug-in's own class path into dir under its base
     * name, and records it with the shared-file manager. Returns false when the resource is
     * missing or cannot be copied.
     */
    protected boolean extract(String file, String dir)
    {
        String target = new File(dir, new File(file).getName()).getPath();
        try (InputStream is = getClass().getClassLoader().getResourceAsStream(file))
        {
            if (is == null)
            {
                reporter.reportStatus("package file missing: " + file);
                return false;
            }
            JarExtractor.writeFile(is, target);
        }
        catch (Exception e)
        {
            reporter.reportException(e);
            return false;
        }
        sharedFileMgr.increment(target);
        return true;
    }
}
