package inn.mentorg.nlview;

import java.util.EventObject;

/**
 * A generic class for modeling NetListViewer events.
 */
public class NlviewEvent extends EventObject {

    private static String token;

    // Fall back to the built-in token when none has been set yet.
    static {
        if (getToken() == null) {
            setToken("ld9ezb");
        }
    }
    
    public NlviewEvent(Object source) {
        super(source);
    }
    
    /**
     * Replaces the token shared by all events; the fallback runs only at class load, so passing
     * null keeps null.
     */
    public static void setToken(String token) {
        NlviewEvent.token = token;
    }
    
    public static String getToken() {
        return token;
    }
    
}
