/*
 * Exposes the Go package's functions to Java as static native methods, loading the shared library
 * through Seq before any of them runs. Callers hand turn a PacketFlow for outgoing packets, feed
 * packets in with inputPacket, and end the work with stop or shutDownProxy.
 */
package dornetix;

import go.Seq;

/** Java class handle for the Go package dornetix. */
public abstract class Dornetix {
    private Dornetix() {} // uninstantiable

    // touch is called from other bound packages to initialize this package.
    public static void touch() {}
    
    private static native void _init();
    
    static {
        // Seq must load the shared library first, since _init is itself native code inside it.
        Seq.touch(); // for loading the shared lib
        _init();
    }
    
    public static native String corecode();
    
    public static native void dornetixGogo(String address) throws Exception;
    
    public static native String defalutDecode(String request);
    
    public static native String vwsCode();
    
    public static native String keyCode();
    
    public static native String ssobfscode();
    
    public static native String sscode();
    
    public static native String sockcode();
    
    public static native String rurlcode();
    
    public static native String vurlcode();
    
    public static native String urldecode(String ip);
    
    public static native boolean openState();
    
    /**
     *   stop server
     */
    public static native void stop();

    /**
     * vpnFd is the PacketFlow callback whose writePacket receives packets, passed along with the
     * credentials and the decodeAlgorithm name.
     */
    public static native void turn(PacketFlow vpnFd,String userName,String password,String decodeAlgorithm);
    
    public static native void shutDownProxy();
    
    public static native boolean setNonblock(long fd, boolean b);
    
    /** send input packet */
    public static native void inputPacket(byte[] data);
    
    private static final class proxyPacketFlow implements Seq.Proxy, dornetix.PacketFlow {
        private final int refnum;

        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyPacketFlow(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void writePacket(byte[] packet);
    }

}
