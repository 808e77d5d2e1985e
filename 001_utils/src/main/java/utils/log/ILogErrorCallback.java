package utils.log;

/**
 * A callback interface which is notified of errors in the log.  
 */
public interface ILogErrorCallback {

    /**
     * An Error has been logged, with the given message
     */
void onLogError(String message);

}
