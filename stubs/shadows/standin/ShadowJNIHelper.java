/*
 * Stand-in for the native engine behind com.mivezo.gugugu.JNIHelper (library "jni-helper"), which
 * is not rebuilt here: a Robolectric shadow, registered for every run in robolectric.properties.
 * sendFd fails until the socket path exists, as the real one does before tun2socks listens; start
 * and stop keep what they were given.
 */
package standin;

import com.mivezo.gugugu.JNIHelper;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIHelper.class)
public class ShadowJNIHelper {
    /** The fds handed over, with the path each went to. */
    public static final List<String> sentFds = new CopyOnWriteArrayList<>();
    public static final List<String> startedConfigs = new CopyOnWriteArrayList<>();
    public static volatile int stops;

    @Implementation
    protected static int sendFd(int fd, String path) {
        if (!new File(path).exists()) {
            return -1;
        }
        sentFds.add(fd + " " + path);
        return 0;
    }

    @Implementation
    protected static void start(String config) {
        startedConfigs.add(config);
    }

    @Implementation
    protected static void stop() {
        stops++;
    }
}
