// A stand-in for the installer host that loads package plug-ins; the host is not part of this project.
package install;

/**
 * Loads a package plug-in by class name, hands it the host's fields and runs one action:
 * <pre>java -Dsymposium.home=DIR -cp JARS install.PackageHost PLUGIN_CLASS install|verify|uninstall</pre>
 * The JVM's system properties are the startup properties, so -Dsession.isOfflinePlayback=true
 * marks an offline playback session.
 */
public class PackageHost
{
    public static void main(String[] args) throws Exception
    {
        Installable plugin = (Installable) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        plugin.reporter = new Reporter();
        plugin.sharedFileMgr = new SharedFileManager();
        plugin.startupProperties = System.getProperties();
        switch (args[1])
        {
            case "install":
                plugin.install();
                break;
            case "verify":
                System.out.println("verify: " + plugin.verify());
                break;
            case "uninstall":
                plugin.uninstall();
                break;
            default:
                System.out.println("usage: PackageHost PLUGIN_CLASS install|verify|uninstall");
        }
    }
}
