/*
 * Native methods from the jni-helper library, which the static block loads when the class is first
 * used.
 */
package com.mivezo.gugugu;

public class JNIHelper {
    public static native int sendFd(int fd, String path);

    public static native void start(String config);

    public static native void stop();

    public static native void tunFd(int fd);

    static {
        System.loadLibrary("jni-helper");
    }
}
