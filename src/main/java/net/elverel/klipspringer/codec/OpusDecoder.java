package net.elverel.klipspringer.codec;

import java.io.IOException;

/**
 * Opus decoder source.
 *
 */
public class OpusDecoder extends ExternalDecoder {

    /** Check that Opus decoding is suported. */
    @Override
    void checkSupported() {
        // Throws rather than reporting false, so an unsupported library fails at use.
        if (!Library.opusSupported())
            throw new UnsupportedOperationException("Klipspringer library lacks Opus support");
    }

    /** Creates a Opus decoder.
     * @throws IOException the Opus file is not supported
     */
    public OpusDecoder(String fileName, AudioDecoder.Target target) throws IOException {
        // All decoding work goes through the ExternalDecoder base and the native overrides below.
        super(fileName, target);
    }

    /** {@inheritDoc} */
    @Override
    public String quality() { return "Opus compressed"; }

    // overridden native calls

    @Override
    long create(String fileName, byte[] fileNameZ)
            throws IOException { return create(fileNameZ); }

    /**
     * The decoder is opened from the zero-terminated name bytes only; the file name string passed
     * to the overriding create is not handed on.
     */
    private native long create(byte[] fileNameZ) throws IOException;

    @Override
    native void rewind(long handle) throws IOException;

    @Override
    native void free(long handle);

    @Override
    native void nativeSeek(long handle, long frame) throws IOException;

    @Override
    native void nativeDecodeMetadata(long handle) throws IOException;

    @Override
    native boolean nativeDecodeAll(long handle) throws IOException;
}
