/*
 * Exposes a native entry point; loading the class first touches Seq, then runs the native _init,
 * before any call reaches dornetixHub.
 */
package MiveZo;

import go.Seq;

public abstract class MiveZo_2 {
    private MiveZo_2() {
    }

    public static void touch() {
    }

    static {
        Seq.touch();
        _init();
    }

    private static native void _init();

    public static native void dornetixHub(String arg0, String arg1, String arg2, String arg3, String arg4);
}
