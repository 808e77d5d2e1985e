// A stand-in for the installer host that loads package plug-ins; the host is not part of this project.
package install;

/**
 * Prints the status lines and exceptions that a plug-in reports.
 */
public class Reporter
{
    public void reportStatus(String status)
    {
        System.out.println(status);
    }

    public void reportException(Throwable t)
    {
        t.printStackTrace(System.out);
    }
}
