/*
 * Drives CustomInstaller's install, verify and uninstall actions through PackageHost.main, with
 * symposium.home pointed at a fresh temporary directory for each case, and captures what is
 * printed. Each entry of the installer's miscfile pairs a resource path with a target directory
 * under home. The host hands the system properties to the plug-in, so session.isOfflinePlayback is
 * cleared after each case to keep one case's setting from reaching the next.
 */
package install.packages.rendezvous;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import install.PackageHost;

/** Runs the plug-in through the stand-in host's main, as a user does, in a temporary home. */
class CustomInstallerTest
{
    @TempDir
    Path home;

    @BeforeEach
    void setHome()
    {
        System.setProperty("symposium.home", home.toString());
    }

    @AfterEach
    void clearSession()
    {
        System.clearProperty("session.isOfflinePlayback");
    }

    private String run(String action) throws Exception
    {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends every printed line to the buffer, and the finally block puts System.out
        // back even when an action throws.
        System.setOut(new PrintStream(out, true));
        try
        {
            PackageHost.main(new String[] {CustomInstaller.class.getName(), action});
        }
        finally
        {
            System.setOut(console);
        }
        return out.toString();
    }

    private File installed(String[] entry)
    {
        // entry[1] names the directory under home, and the file keeps entry[0]'s base name,
        // matching where extract writes it.
        return new File(home + "/" + entry[1], new File(entry[0]).getName());
    }

    @Test
    void installPutsEveryResourceInItsDirectoryAndVerifyReportsTrue() throws Exception
    {
        run("install");

        for (String[] entry : new CustomInstaller().miscfile)
        {
            assertTrue(installed(entry).isFile(), entry[0]);
        }
        // The verify action prints "verify: " followed by the result.
        assertTrue(run("verify").contains("verify: true"));
    }

    @Test
    void verifyBringsBackADeletedResource() throws Exception
    {
        run("install");
        File advancer = home.resolve("resources/advancer.html").toFile();
        assertTrue(advancer.delete());

        run("verify");

        assertTrue(advancer.isFile());
    }

    @Test
    void uninstallDeletesReleasedFilesAndEmptyDirectories() throws Exception
    {
        run("install");
        home.resolve("resources/empty").toFile().mkdirs();
        // Extra empty directories make the pruning in uninstall visible; properties must vanish
        // entirely once its files are gone.
        home.resolve("properties/empty").toFile().mkdirs();

        run("uninstall");

        for (String[] entry : new CustomInstaller().miscfile)
        {
            // Each entry's path entry[0] is checked, resolved under home.
            assertFalse(new File(home.toFile(), entry[0]).exists(), entry[0]);
        }
        assertFalse(home.resolve("resources/empty").toFile().exists());
        assertFalse(home.resolve("properties").toFile().exists());
    }

    @Test
    void installClearsAStrayResourceUnlessTheSessionIsOfflinePlayback() throws Exception
    {
        File stray = home.resolve("resources/stray.txt").toFile();
        stray.getParentFile().mkdirs();
        assertTrue(stray.createNewFile());
        run("install");
        assertFalse(stray.exists());

        assertTrue(stray.createNewFile());
        // Set only after the first install, so the second install runs as an offline playback
        // session and leaves the stray file in place.
        System.setProperty("session.isOfflinePlayback", "true");
        run("install");
        assertTrue(stray.exists());
    }
}
