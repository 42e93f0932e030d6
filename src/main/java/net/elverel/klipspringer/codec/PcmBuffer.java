package net.elverel.klipspringer.codec;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Conversion buffer with PCM encoding/decoding capabilities.
*
* See {@link javax.sound.sampled.AudioFormat} javadoc for encoding storage details.
*
*/
public abstract class PcmBuffer implements Closeable {
    /**
     * Precomputes the values the encode and decode paths use for this format and layout.
     */
    private PcmBuffer(ByteBuffer buf, PcmFormat format,
            Device.BitLayout layout, int containerBits) {
        this.buf = buf;
        // Sets the byte order on the caller's buffer, which other holders of it will also see.
        buf.order(format.order());
        this.format = format;
        // Sign bit of a sample, e.g. bips 16 gives 0x8000.
        this.sign = 1 << format.bips() - 1;
        // Unsigned samples have their sign bit flipped, which converts offset binary to and from
        // two's complement.
        this.flip = format.signed() ? 0 : sign;
        // MSB layout left-aligns samples in their container, e.g. 20 bits in a 24-bit container
        // gives a shift of 4.
        this.shift = layout == Device.BitLayout.MSB ? containerBits - format.bips() : 0;
        // LSB keeps only the low bips bits, e.g. bips 12 gives 0x0FFF. Other layouts use all ones.
        this.mask = -1 >>> (layout == Device.BitLayout.LSB ? 32 - format.bips() : 0);
        // A native handle exists only for direct buffers; nondirect buffers get 0. LSBX passes
        // sign as the bit to extend.
        this.handle = buf.isDirect() ? create(buf, format.channels(),
                format.signed(), format.bigend(), sign,
                layout == Device.BitLayout.LSBX ? sign : 0, shift)
                : 0;
    }

    /** Native helper handle. */
    final long handle;

    /** Local reference data format. */
    final PcmFormat format;

    /** Local reference of internal buffer. */
    final ByteBuffer buf;

    /** Flip and shift values for sample encoding. */
    final int sign, flip, shift, mask;

    /** Cleanup state */
    private boolean closed = false;

    /** Get local format reference. */
    public PcmFormat format() { return format; }

    /** Close the buffer and free native handle. */
    public void close() {
        // Closing twice is harmless; the native handle is freed at most once.
        if (closed)
            return;

        closed = true;
        if (handle != 0)
            free(handle);
    }

    /** Native helper method. */
    abstract void put(long handle, ByteBuffer src, int pos, boolean signedIn,
            int ss, boolean bigend, int dpos, int frames);

    /** Get Java reference of buffer. */
    public final ByteBuffer byteBuffer() { return buf; }

    /** Read the next sample as an int from the buffer and advance
     * the cursor position by one sample.
     */
    public final int getSample() {
        // Advances first, then reads at the old position.
        int pos = buf.position();
        buf.position(pos + format.ss());
        return getSample(pos);
    }

    /** Read a sample as an int from the buffer.
     * @param pos byte offset within the audio data array
     */
    public abstract int getSample(int pos);

    /** Write the next sample from an int to the buffer and advance
     * the cursor position by one sample.
     */
    public final void putSample(int val) {
        int pos = buf.position();
        buf.position(pos + format.ss());
        putSample(pos, val);
    }

    /** Write an int sample to a buffer at the given position.
     * @param pos byte offset within the audio data array
     */
    public abstract void putSample(int pos, int val);

    /** Puts samples from an external buffer.
     * @throws IllegalArgumentException if byte order or format do not match
     */
    public final void put(ByteBuffer src, PcmFormat dformat) throws IOException {
        // The native put needs a direct destination.
        if (!buf.isDirect())
            throw new UnsupportedOperationException(
                                    "put unsupported for nondirect buffer");
        // A nondirect source is staged through direct buffers, and each chunk comes back into this
        // method.
        if (!src.isDirect()) {
            // copy to a direct buffer
            ByteTransfer.writeDirect(src, new PcmWriter() {
                public boolean write (ByteBuffer buf) throws IOException {
                    PcmBuffer.this.put(buf, dformat);
                    return true;
                }
                public void close() { }
            }, dformat.fs());
            return;
        }
        if (src.order() != dformat.order())
            throw new IllegalArgumentException(
                                "Byte order mismatch between buffer and format");
        if (!dformat.matchesQuality(format))
            throw new IllegalArgumentException("Format " + dformat
                    + " not compaticle with " + format);
        // Both positions are advanced before the native call. The destination advances by scaled
        // sample size: 300 source bytes at 3 bytes per sample into a 4-byte format advance it by
        // 400. A partial trailing sample is consumed from src but not written.
        int pos = src.position();
        int dpos = buf.position();
        int bytes = src.remaining();
        int ss = dformat.ss();
        src.position(pos + bytes);
        buf.position(dpos + bytes / ss * format.ss());
        put(handle, src, pos, dformat.signed(), ss, dformat.bigend(), dpos, bytes / ss);
    }

    /** average out signal to mono, only for more than one channel */
    public final void monomix(int dpos, int frames) {
        // Mono input is left unchanged.
        if (format.channels() > 1)
            monomix(handle, dpos, frames);
    }

    /** Native helper method. */
    abstract void monomix(long handle, int dpos, int frames);

    private native long create(ByteBuffer buf, int channels,
            boolean dSigned, boolean dBigend, int sign, int extendSign, int shift);
    private native void free(long handle);

    /** Creates a buffer from an external audio data byte buffer.  If the
     * buffer is direct, samples are peeked and poked directly into the array.
     * If the buffer is not direct, samples are exchanged from/to the array
     * payload one by one (slow).
     *
     * @param buf a direct or non-direct buffer with byte size a multiple
     *      of frame size as per format.  Changes for direct buffers are
     *      visible in both directions, changes to nondirect buffers in then
     *      effective at next sample exchange, or previous to {@link #byteBuffer()}.
     * @param format the format of the buffer
     * @param layout layout of the bit representation within the buffer
     * @throws IllegalArgumentException if the layout is LSBX and format unsigned
     * @return the buffer object to encode/decode from/to the array
     */
    public static PcmBuffer of(ByteBuffer buf, PcmFormat format,
            Device.BitLayout layout) {
        // Sign extension into the container is only meaningful for signed data.
        if (layout == Device.BitLayout.LSBX && !format.signed())
            throw new IllegalArgumentException("Unisgned format cannot have extended sign");
        // Only 1 to 4 byte samples are supported.
        switch (format.ss()) {
        case 1:
            return new PcmBuffer1(buf, format, layout);
        case 2:
            return new PcmBuffer2(buf, format, layout);
        case 3:
            return new PcmBuffer3(buf, format, layout);
        case 4:
            return new PcmBuffer4(buf, format, layout);
        default:
            throw new IllegalArgumentException("Illegal sample size in bytes: "
                    + format.ss());
        }
    }

    static {
        Library.init();
    }

    // implementation classes getSample, putSample and native put methods

    private static final class PcmBuffer1 extends PcmBuffer {
        PcmBuffer1(ByteBuffer buf, PcmFormat format, Device.BitLayout layout) {
            super(buf, format, layout, 8);
        }
        @Override
        public int getSample(int pos) {
            // Drop MSB padding, flip the sign for unsigned data, then sign-extend. For 8 bits,
            // 0xFF gives val & sign = 0x80, and OR with its negation gives -1.
            int val = (buf.get(pos) & 0xff) >>> shift ^ flip;
            return val | -(val & sign);
        }
        @Override
        public void putSample(int pos, int val) {
            // The reverse of getSample: flip, align, mask, then truncate to the container.
            buf.put(pos, (byte)((val ^ flip) << shift & mask));
        }
        native void put(long handle, ByteBuffer src, int pos, boolean signedIn,
                int ss, boolean bigend, int dpos, int frames);
        native void monomix(long handle, int dpos, int frames);
    }
    private static final class PcmBuffer2 extends PcmBuffer {
        PcmBuffer2(ByteBuffer buf, PcmFormat format, Device.BitLayout layout) {
            super(buf, format, layout, 16);
        }
        @Override
        public int getSample(int pos) {
            // For 16 bits, 0xFFFF becomes -1 after sign extension.
            int val = (buf.getShort(pos) & 0xffff) >>> shift ^ flip;
            return val | -(val & sign);
        }
        @Override
        public void putSample(int pos, int val) {
            buf.putShort(pos, (short)((val ^ flip) << shift & mask));
        }
        native void put(long handle, ByteBuffer src, int pos, boolean signedIn,
                int ss, boolean bigend, int dpos, int frames);
        native void monomix(long handle, int dpos, int frames);
    }
    private static final class PcmBuffer3 extends PcmBuffer {
        /**
         * Shift amounts of the first and last byte, which depend on byte order; the middle byte is
         * always bits 8-15.
         */
        final int b0, b2;
        PcmBuffer3(ByteBuffer buf, PcmFormat format, Device.BitLayout layout) {
            super(buf, format, layout, 24);
            // if format.bigend:
            //   bits 16-23 -> byte 0, 8-15 -> 1, 0-7 -> 2
            // if !format.bigend then:
            //   bits 0-7 -> byte 0, 8-15 -> 1, 16-23 -> 2
            if (format.bigend()) {
                b0 = 16;
                b2 = 0;
            } else {
                b0 = 0;
                b2 = 16;
            }
        }
        @Override
        public int getSample(int pos) {
            // Assembles the 24 bits from three bytes, since ByteBuffer has no 3-byte accessor.
            int val = ((buf.get(pos) & 0xff) << b0
                        | (buf.get(pos + 1) & 0xff) << 8
                        | (buf.get(pos + 2) & 0xff) << b2)
                    >>> shift ^ flip;
            return val | -(val & sign);
        }
        @Override
        public void putSample(int pos, int val) {
            // Encoded once, then split into three bytes by the same shifts.
            val = (val ^ flip) << shift & mask;
            buf.put(pos, (byte)(val >>> b0));
            buf.put(pos + 1, (byte)(val >>> 8));
            buf.put(pos + 2, (byte)(val >>> b2));
        }
        native void put(long handle, ByteBuffer src, int pos, boolean signedIn,
                int ss, boolean bigend, int dpos, int frames);
        native void monomix(long handle, int dpos, int frames);
    }
    private static final class PcmBuffer4 extends PcmBuffer {
        PcmBuffer4(ByteBuffer buf, PcmFormat format, Device.BitLayout layout) {
            super(buf, format, layout, 32);
        }
        @Override
        public int getSample(int pos) {
            // Reads all 32 bits; the unsigned shift keeps the padding out of the sign.
            int val = buf.getInt(pos) >>> shift ^ flip;
            return val | -(val & sign);
        }
        @Override
        public void putSample(int pos, int val) {
            buf.putInt(pos, (val ^ flip) << shift & mask);
        }
        native void put(long handle, ByteBuffer src, int pos, boolean signedIn,
                int ss, boolean bigend, int dpos, int frames);
        native void monomix(long handle, int dpos, int frames);
    }
}
