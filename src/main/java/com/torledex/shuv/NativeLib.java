/*
 * Declares the JNI entry points of the native library "processor", which the static block loads
 * when the class is first initialized.
 */
package com.torledex.shuv;

public class NativeLib {
    public native void init(byte[] first, byte[] second, byte[] third);

    public native short outgoing(short[] samples, byte[] output, boolean flag, int value);

    public native short incoming(byte[] input, short[] samples);

    public native void deInit();

    public native int encodeMP3(byte[] input, int inputLength, byte[] output, int outputLength);

    static {
        System.loadLibrary("processor");
    }
}
