/*
 * Stand-in for the Go engine behind dornetix.Dornetix (library "gojni"), which is not rebuilt here: a
 * Robolectric shadow, registered for every run in robolectric.properties. Loading the library is the
 * engine's part and is skipped; keyCode gives an empty key, no decoded string.
 */
package standin;

import dornetix.Dornetix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Dornetix.class)
public class ShadowDornetix {
    /**
     * Empty, so the binding's static block never runs and gojni is never loaded.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String keyCode() {
        return "";
    }
}
