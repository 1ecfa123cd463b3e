/*
 * Stand-in for the VPN device: a Robolectric shadow of VpnService.Builder, registered for every run
 * in robolectric.properties. establish() opens a file in place of the tun interface.
 */
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Never null, unlike Android, where an app that is not prepared gets null.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
