package net.elverel.klipspringer.codec;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executor;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioFormat.Encoding;

/**
 * FLAC encoder source stream.
 *
 */
public class FlacStream extends ExternalEncodedStream {
    static { Library.init(); }

    /** FLAC uses least significant bit alignment with bit extension for
     * signed samples. */
    public static final Device.BitLayout BIT_LAYOUT = Device.BitLayout.LSBX;

    /** whether the native library supports ogg flac streaming */
    public static final boolean oggSupported = oggSupported();

    /** Determine a best matching FLAC format from an audio fromat.
     * @throws UnsupportedFormatException the given audio format cannot be
     *      encoded to FLAC
     */
    public static PcmFormat selectFormat(AudioFormat format) throws
            UnsupportedFormatException {
        int ssb = format.getSampleSizeInBits();
        int bpc = format instanceof PcmFormat
                ? ((PcmFormat)format).significantBips()
                : format.getSampleSizeInBits();
        int chans = format.getChannels();
        Encoding enc = format.getEncoding();
        boolean signed = enc == Encoding.PCM_SIGNED;
        int fs = format.getFrameSize();
        // Rounds the sample size up to a container of 1, 2 or 4 bytes, never 3. Without the ssb/25
        // term, 25 to 32 bits would give 8.
        int next_container = 1 << ((ssb - 1) / 8 - ssb / 25); // ssb=8->1,9->2,16->2,24->4,32->4
        int nominalFs = chans * next_container;
        ByteOrder bo = format.isBigEndian() ? ByteOrder.BIG_ENDIAN
                                            : ByteOrder.LITTLE_ENDIAN;
        ByteOrder nbo = ByteOrder.nativeOrder();
        // The format is reused unchanged only when it is signed, in native byte order and already
        // packed in 1, 2 or 4 byte containers. Anything else is converted below.
        if (signed && bo == nbo && fs == nominalFs)
            return PcmFormat.of(format);
        // Unsigned PCM is accepted because the returned format is always signed. Every other
        // encoding is rejected.
        if (!signed && enc != Encoding.PCM_UNSIGNED)
            throw new UnsupportedFormatException("Non-PCM format not supported:"
                                                + format);
        // The target is always signed, native order and 1/2/4 byte containers, with significant
        // bits kept. For example, 24-bit unsigned big-endian stereo on a little-endian host
        // becomes signed little-endian with a frame size of 8.
        return new PcmFormat((int)format.getSampleRate(), ssb, chans, true,
                                                nominalFs, nbo, bpc);
    }

    /** Create an encoder stream object.
     * @param fmt the input format to the encoder stream, must be a casual format
     *      of a format selected by {@link #selectFormat}
     * @param ogg if true OGG encapsulated stream, otherwise native
     * @param comprLevel the compression level
     * @param flushFrames number of frames to flush interval
     * @param writeaheadSeconds how far the encoded output may run ahead of playback
     * @param playTimeoutSeconds how long a write waits for playback before it fails
     * @param holdingBytes output bytes held before their frames count as processed
     * @param ch write channel
     * @param keepAliveExec executor for the task that waits for playback after drain
     * @param keepAliveTimeoutSeconds how long that task waits without progress
     * @throws IOException the stream cannot be created
     */
    public FlacStream(PcmFormat fmt, boolean ogg, int comprLevel,
            int flushFrames, double writeaheadSeconds, double playTimeoutSeconds, int holdingBytes,
            WritableByteChannel ch, Executor keepAliveExec, double keepAliveTimeoutSeconds)
            throws IOException {
        this(null, fmt, ogg, comprLevel, flushFrames, writeaheadSeconds, playTimeoutSeconds,
                                holdingBytes, ch, keepAliveExec, keepAliveTimeoutSeconds);
    }

    /**
     * A null fileName means the encoder writes to ch; otherwise the native side writes the named
     * file.
     */
    private FlacStream(final String fileName, PcmFormat fmt, final boolean ogg,
            final int comprLevel, int flushFrames, double writeaheadSeconds,
            double playTimeoutSeconds, int holdingBytes, WritableByteChannel ch,
            Executor keepAliveExec, double keepAliveTimeoutSeconds) throws IOException {
        super(ch, fmt, flushFrames, writeaheadSeconds, playTimeoutSeconds, holdingBytes,
                new EncoderRecordFactory() {
            public long create(Receiver receiver, PcmFormat fmt,
                    int bufferFrames) throws IOException {
                if (!Library.flacSupported())
                    throw new UnsupportedOperationException("Klipspringer library lacks FLAC support");

                // native side expects a NUL-terminated UTF-8 name
                byte[] nameArray = null;
                if (fileName != null) {
                    byte[] nameBytes = fileName.getBytes(StandardCharsets.UTF_8);
                    // copyOf pads with one zero byte, which gives the terminator.
                    nameArray = Arrays.copyOf(nameBytes, nameBytes.length + 1);
                }

                return FlacStream.create(nameArray, ogg, fmt.rate(), fmt.bips(), fmt.channels(),
                        fmt.ss(), fmt.signed(), fmt.bigend(), comprLevel,
                        bufferFrames, receiver);
            }
        }, keepAliveExec, keepAliveTimeoutSeconds);
        // This runs after super, so the check only concerns streaming; file output is exempt.
        if (ogg && fileName == null && !oggSupported)
            throw new IOException("Ogg FLAC stream not supported due to "
                    + "https://github.com/xiph/flac/issues/661");
    }

    public Device.BitLayout layout() { return BIT_LAYOUT; }

    public static PcmWriter fileEncoder(String fileName, PcmFormat fmt,
            int comprLevel) throws IOException {
        PcmFormat efmt = selectFormat(fmt);
        // Ogg encapsulation is chosen by the ".oga" suffix. Zero pacing, no held bytes, and a null
        // channel and executor are used for file output.
        FlacStream estream = new FlacStream(fileName, efmt,
                fileName.endsWith(".oga"), comprLevel, 2048, 0, 0, 0, null,
                null, 0);
        // The caller's original format is passed here, while the stream itself was built for efmt.
        return estream.fileEncoder(fmt, BIT_LAYOUT);
    }

    private static native long create(byte[] fileName, boolean ogg,
            int sampleRate, int bipsIn, int channels, int sampleSize,
            boolean signed, boolean bigend, int comprLevel, int bufferFrames,
            Receiver receiver) throws IOException;
    native void write(long handle, ByteBuffer buf, int pos, int frames)
            throws IOException;
    native void finish(long handle) throws IOException;
    native void free(long handle);
    private static native boolean oggSupported();
}
