/*
 * Loading the class touches Seq, then runs native _init; startByJSON then hands raw JSON bytes to
 * native code and can throw.
 */
package magic;

import go.Seq;

public abstract class Magic {
    private Magic() {
    }

    public static void touch() {
    }

    static {
        Seq.touch();
        _init();
    }

    private static native void _init();

    public static native void startByJSON(byte[] json) throws Exception;
}
