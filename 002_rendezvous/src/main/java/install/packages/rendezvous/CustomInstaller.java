/*
 * Extracts, checks and removes a fixed set of resource files under the directory named by the
 * symposium.home system property. Both install and verify go through loadMiscResourceFiles, which
 * first clears the existing resources directory (except during offline playback) and then extracts
 * each miscfile entry into its target directory. verify does this only when testResourceFiles
 * finds a file missing. uninstall decrements each entry in sharedFileMgr and then tidies the
 * resources and properties directories.
 */
package install.packages.rendezvous;

import install.Installable;
import install.SystemTools;

import java.io.File;

public class CustomInstaller extends Installable
{
    private static final String SYMHOME = "symposium.home";
    private static final String DLLFILE = "rendezvous.dll";
    private static final String BINDIR  = "bin";

    /**
     * Evaluated when the object is constructed, so construction throws a NullPointerException if
     * symposium.home is not set.
     */
    private String installDir = System.getProperty(SYMHOME).trim() + File.separator + BINDIR;
    private String dllFile    = installDir + File.separator + DLLFILE;

    /**
     * When true, testResourceFiles skips every check and reports success, so verify never
     * reinstalls.
     */
    private static final boolean MISCFILE_INSTALL_DEBUG = false;
    // format: <file, directory>
    String[][] miscfile =
    {
        {"resources/advancer.html",                    "resources"},
        {"resources/advancerinit.html",                "resources"},
        {"resources/pptanim.js",                       "resources"},
        {"resources/ppt2003anim.js",                   "resources"},
        {"resources/AppsharePlaceholder.html",         "resources"},
        {"resources/TextWrapper.html",                 "resources"},
        {"resources/TransferContentWrapper.html",      "resources"},
        {"resources/VideoWrapper.html",                "resources"},
        {"resources/VideoWrapper.js",                  "resources"},
        {"resources/WebSafariPlaceHolder.html",        "resources"},
        {"resources/WelcomeAgendaBuilder.html",        "resources"},
        {"resources/WhiteboardPlaceholder.html",       "resources"},        
        {"resources/help/Centra99Banner.jpg",          "resources"},
        {"resources/images/Symposium.ico",             "resources\\images"},
        {"resources/help/CentraOneAbout.html",         "resources\\help"},        
        {"resources/help/Centra99Banner.jpg",          "resources\\help"}
    };

    /**
     * Returns false if any entry's file name is absent from its target directory. An exception on
     * one entry is reported but leaves the result unchanged.
     */
    private boolean testResourceFiles()
    {
        boolean result = true;
        if (!MISCFILE_INSTALL_DEBUG)
        {
            try
            {
                String symhome = System.getProperty(SYMHOME).trim();
                for (int i = 0; i < miscfile.length; i++)
                {
                    try
                    {
                        String dir = symhome + "/" + miscfile[i][1];
                        // For "resources/images/Symposium.ico" the last slash is at 16, so index
                        // becomes 17 and the name is "Symposium.ico", looked for in
                        // symhome/resources\images. A path with no slash keeps index 0 and uses
                        // the whole string.
                        int index = miscfile[i][0].lastIndexOf('/');

                        if (index == -1)
                        {
                            index = 0;
                        }
                        else
                        {
                            index += 1;
                        }

                        String file = miscfile[i][0].substring(index);
                        File tmpFile = new File(dir, file);
                        if (!tmpFile.exists())
                        {
                            result = false;
                        }
                    }
                    catch (Throwable t)
                    {
                        reporter.reportStatus("error testing misc file " + miscfile[i][1]);
                    }
                }
            }
            catch (Throwable t)
            {
                reporter.reportStatus("error testing misc files");
                reporter.reportException(t);
            }
        }
        return result;
    }

    /**
     * Each entry is handled in its own try, so one failure does not stop the rest.
     */
    private void unloadMiscResourceFiles()
    {
        try
        {
            String symhome = System.getProperty(SYMHOME).trim();

            for (int i = 0; i < miscfile.length; i++)
            {
                try
                {
                    String file = symhome + "/" + miscfile[i][0];
                    // The key is symhome plus the source path from column 0, not the destination
                    // directory.
                    sharedFileMgr.decrement(file);
                }
                catch (Throwable t)
                {
                    reporter.reportStatus("error unloading misc file " + miscfile[i][0]);
                }
            }
            // Runs once, after every entry has been decremented.
            SystemTools.deleteEmptyDirectories(new File(symhome+"/resources"));
            SystemTools.deleteEmptyDirectories(new File(symhome+"/properties"));
        }
        catch (Throwable t)
        {
            reporter.reportStatus("error unloading misc files");
            reporter.reportException(t);
        }
    }

    /**
     * Always returns true. If even one file is missing, the whole set is reinstalled, including
     * the clearing step.
     */
    public boolean verify()
    {
        if (!testResourceFiles())
        {
            loadMiscResourceFiles();
        }
        return (true);
    }

    private boolean extractDll()
    {
        // Extracts rendezvous.dll into symhome/bin.
        return (extract(DLLFILE, installDir));
    }

    public void uninstall()
    {
        unloadMiscResourceFiles();
    }

    private void loadMiscResourceFiles()
    {
        try
        {
            String symhome = System.getProperty(SYMHOME).trim();

            // Clear previously installed resource files first, unless this is an offline playback session
            if (startupProperties != null)
            {
                // A missing property counts as "false", so the old resources are cleared. Only an
                // explicit "true" keeps them.
                if (!startupProperties.getProperty("session.isOfflinePlayback", "false").equalsIgnoreCase("true"))
                {
                    File resourceDir = new File(symhome, "resources");
                    // deleteFiles returns true only if every entry underneath was deleted.
                    if (resourceDir != null && resourceDir.exists() && (!deleteFiles(resourceDir)))
                    {
                        reporter.reportStatus("error deleting old resources");
                    }
                }
            }

            for (int i = 0; i < miscfile.length; i++)
            {
                try
                {
                    String destDir = symhome + "/" + miscfile[i][1];
                    extract(miscfile[i][0], destDir);
                    // This checks that the destination directory exists, not the extracted file.
                    File mfile = new File(destDir);
                    if (!mfile.exists())
                    {
                        throw new Exception("no misc file:" + destDir);
                    }
                }
                catch (Throwable t)
                {
                    reporter.reportStatus("error loading misc file " + miscfile[i][0]);
                }
            }
        }
        catch (Throwable t)
        {
            reporter.reportStatus("error loading misc files");
            reporter.reportException(t);
        }
    }

    /**
     * Empties dir depth first and leaves dir itself in place. Returns false for null or a
     * non-directory, or if any single deletion fails.
     */
    private boolean deleteFiles(File dir)
    {
        boolean result = false;

        if (dir != null && dir.isDirectory())
        {
            result = true;
            String[] fileList = dir.list();
            for (int i = 0; i < fileList.length; i++)
            {
                File afile = new File(dir, fileList[i]);
                if (afile.isDirectory())
                {
                    result &= deleteFiles(afile);
                }
                else
                {
                    // Each plain file is removed from sharedFileMgr before it is deleted from
                    // disk.
                    sharedFileMgr.remove(afile.getPath());
                }

                // A subdirectory is deleted only after its contents, so the delete can succeed on
                // the now-empty directory.
                result &= afile.delete();
            }
        }
        return result;
    }

    public void install()
    {
        loadMiscResourceFiles();
    }
}
