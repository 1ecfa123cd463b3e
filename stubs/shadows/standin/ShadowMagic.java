/*
 * Stand-in for the Go engine behind magic.Magic (library "gojni"), which is not rebuilt here: a
 * Robolectric shadow, registered for every run in robolectric.properties. Loading the library is the
 * engine's part and is skipped; startByJSON keeps the JSON it was given.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import magic.Magic;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Magic.class)
public class ShadowMagic {
    public static final List<String> startedJson = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void startByJSON(byte[] json) {
        startedJson.add(new String(json, StandardCharsets.UTF_8));
    }
}
