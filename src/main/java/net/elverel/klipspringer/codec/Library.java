package net.elverel.klipspringer.codec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Library interface.  Internal bindings between Java and native code.
 *
 *
 */
public class Library {
    /**
     * Subsystem bits tested against the support() mask. They are handed to native init so both
     * sides use the same values.
     */
    private static final int FLAC = 1 << 0;
    private static final int LAME = 1 << 1;
    private static final int ALSA = 1 << 2;
    private static final int VORBIS = 1 << 3;
    private static final int OPUS =1 << 4;

    static {
        // The native library must be loaded before init or any other native call.
        System.loadLibrary("klip");

        // pass the subsystem bits and the classes used by the native side
        init(FLAC, LAME, ALSA, VORBIS, OPUS,
                ByteBuffer.class, Error.class, IOException.class,
                CodeIOException.class, FileNotFoundException.class,
                AudioDecoder.PictureTarget.class,
                ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Empty on purpose: calling it forces class initialisation, so the static block runs once.
     */
    public static void init() { }

    private synchronized static native void init(
            int flacId, int lameId, int alsaId, int vorbisId, int opusId,
            Class byteBuffer, Class error, Class ioException,
            Class codeIoException, Class fileNotFound, Class pictureTarget,
            ByteOrder bigEndian, ByteOrder littleEndian);


    /** whether the subsystem is supported by the native library */
    public static boolean flacSupported() { return (support() & FLAC) != 0; }
    /**
     * Each test calls support() again rather than caching the mask.
     */
    public static boolean lameSupported() { return (support() & LAME) != 0; }
    public static boolean alsaSupported() { return (support() & ALSA) != 0; }
    public static boolean vorbisSupported() { return (support() & VORBIS) != 0; }
    public static boolean opusSupported() { return (support() & OPUS) != 0; }
    /** bitmask of supported subsystems */
    private static native int support();

    /** Library version string. */
    public static native String version();
}
