package utils.log;

/** 
 * A listener interface for receiving notification of lines in the log
 */
public interface ILogListener {

    /**
     * A line gets printed to the log
     */
    public void logMessagePrinted(String message);
}
