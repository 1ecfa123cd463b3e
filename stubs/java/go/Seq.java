/*
 * Stand-in for gomobile's Java runtime (go.Seq), which no registry serves. It holds only the members
 * that the bindings dornetix.Dornetix, magic.Magic and MiveZo.MiveZo_2 call: it loads their native
 * library and hands Go references to it.
 */
package go;

public class Seq {
    static {
        // Only loads gojni, while gomobile's Seq also calls its native init here.
        System.loadLibrary("gojni");
    }

    /** A Java handle of an object that lives on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    /** Called by the bindings' static blocks so that the library above is loaded first. */
    public static void touch() {
    }

    /** Takes one more Go reference for an object handed back to Go. */
    public static native void incGoRef(int refnum, Proxy obj);

    /** Ties a Go reference to the life of its Java handle. */
    public static native void trackGoRef(int refnum, Proxy obj);
}
