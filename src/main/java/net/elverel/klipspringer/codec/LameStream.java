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
 * LAME MP3 encoder source stream.
 *
 */
public class LameStream extends ExternalEncodedStream {
    static { Library.init(); }

    /** LAME uses most significant bit alignment */
    public static final Device.BitLayout BIT_LAYOUT = Device.BitLayout.MSB;

    private final int bitrate;

    /** Determine a best matching LAME format from an audio fromat.
     * @throws UnsupportedFormatException the given audio format cannot be
     *      encoded to Mp3
     */
    public static PcmFormat selectFormat(AudioFormat format) throws
            UnsupportedFormatException {
        int chans = format.getChannels();
        // LAME takes at most two channels, so wider input is rejected before any conversion.
        if (format.getChannels() > 2)
            throw new UnsupportedFormatException(
                    "More than two channels not supported: " + format);
        Encoding enc = format.getEncoding();
        boolean signed = enc == Encoding.PCM_SIGNED;
        int fs = format.getFrameSize();
        int ssb = format.getSampleSizeInBits();
        int bpc = format instanceof PcmFormat
                    ? ((PcmFormat)format).significantBips()
                    : format.getSampleSizeInBits();
        // Samples are rounded up to 16-bit units: 8 to 16 bits take 2 bytes and 17 to 32 take 4.
        // For example, 24-bit stereo gives 2*2*2 = 8 bytes per frame.
        int fs_bpc = 2 * ((ssb + 15) / 16) * chans;
        ByteOrder bo = format.isBigEndian() ? ByteOrder.BIG_ENDIAN
                                            : ByteOrder.LITTLE_ENDIAN;
        ByteOrder nbo = ByteOrder.nativeOrder();
        // The format is reused unchanged only when it is signed, in native order and already in 2
        // or 4 byte containers.
        if (signed && bo == nbo && fs == fs_bpc)
            return PcmFormat.of(format);
        // Unsigned PCM passes because the result below is always signed.
        if (!signed && enc != Encoding.PCM_UNSIGNED)
            throw new UnsupportedFormatException("Non-PCM format not supported:" + format);
        // Signed, native order, frame size fs_bpc, significant bits kept.
        return new PcmFormat((int)format.getSampleRate(), ssb, chans, true, fs_bpc,
                nbo, bpc);
    }

    private LameStream(final String fileName, PcmFormat fmt,
            final int bitrate, final int quality, int flushFrames,
            double writeaheadSeconds, double playTimeoutSeconds, WritableByteChannel ch,
            Executor keepAliveExec, double keepAliveTimeoutSeconds) throws IOException {
        // No output bytes are ever held for LAME.
        super(ch, fmt, flushFrames, writeaheadSeconds, playTimeoutSeconds, 0,
                new EncoderRecordFactory() {
            public long create(Receiver receiver, PcmFormat fmt,
                    int bufferFrames) throws IOException {
                if (!Library.lameSupported())
                    throw new UnsupportedOperationException("Klipspringer library lacks LAME support");
                // Checked again here because the factory receives its format at create time,
                // independent of selectFormat.
                if (fmt.channels() > 2)
                    throw new IOException("At most two channels supported, requested "
                            + fmt.channels());
                // native side expects a NUL-terminated UTF-8 name
                byte[] nameArray = null;
                if (fileName != null) {
                    byte[] nameBytes = fileName.getBytes(StandardCharsets.UTF_8);
                    nameArray = Arrays.copyOf(nameBytes, nameBytes.length + 1);
                }
                return LameStream.create(nameArray, fmt.rate(), fmt.bips(),
                        fmt.channels(), fmt.ss(), fmt.signed(), fmt.bigend(),
                        bitrate, quality, bufferFrames, receiver);
            }
        }, keepAliveExec, keepAliveTimeoutSeconds);
        // Kept only for quality().
        this.bitrate = bitrate;
    }

    /** Create an encoder stream object.
     * @param fmt the input format to the encoder stream, must be a casual format
     *      of a format selected by {@link #selectFormat}
     * @param bitrate bitrate in kbit/s
     * @param quality LAME quality
     * @param flushFrames number of frames to flush interval
     * @param writeaheadSeconds how far the encoded output may run ahead of playback
     * @param playTimeoutSeconds how long a write waits for playback before it fails
     * @param ch write channel
     * @param keepAliveExec executor for the task that waits for playback after drain
     * @param keepAliveTimeoutSeconds how long that task waits without progress
     * @throws IOException the stream cannot be created
     */
    public LameStream(PcmFormat fmt,
            int bitrate, int quality, int flushFrames, double writeaheadSeconds,
            double playTimeoutSeconds, WritableByteChannel ch, Executor keepAliveExec,
            double keepAliveTimeoutSeconds) throws IOException {
        this(null, fmt, bitrate, quality, flushFrames, writeaheadSeconds, playTimeoutSeconds, ch,
                keepAliveExec, keepAliveTimeoutSeconds);
    }

    public Device.BitLayout layout() { return BIT_LAYOUT; }

    /**
     * The non-breaking space keeps number and unit together, e.g. 128 gives "128 kbit/s".
     */
    public String quality() { return bitrate + "\u00a0kbit/s"; }

    public static PcmWriter fileEncoder(String fileName, PcmFormat fmt, int bitrate, int quality) throws IOException {
        PcmFormat efmt = selectFormat(fmt);
        // As with FLAC, the caller's format goes to fileEncoder while the stream uses efmt.
        return new LameStream(fileName, efmt, bitrate, quality, 2048, 0, 0, null, null, 0)
                .fileEncoder(fmt, BIT_LAYOUT);
    }

    private static native long create(byte[] fileName, int sampleRate, int bipsIn, int channels,
            int sampleSize, boolean signed, boolean bigend, int bitrate,
            int quality, int bufferFrames, Receiver receiver) throws IOException;
    native void write(long handle, ByteBuffer buf, int pos, int frames);
    native void finish(long handle) throws IOException;
    native void free(long handle);
}
