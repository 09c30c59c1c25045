/*
 * Event type carrying a source, plus one static key shared by all instances and seeded at class
 * load.
 */
package inn.mentorg.fsmview;

import java.util.EventObject;

public class FsmEvent extends EventObject {

    private static  String key;

    static {
        // The field starts null here, so the default is always applied.
        if (getKey() == null)
            setKey("GD3lp");
    }

    public FsmEvent(Object source) {
        super(source);
    }

    public static void setKey(String key) {
        FsmEvent.key = key;
    }

    public static String getKey() {
        return key;
    }
}
